/*
 * Stands in for the native input core library that com.baidu.input.pub.PlumEngine loads with
 * System.load(ImeGlobals.libDir + "inputcore"). The engine's work is done by the Java stand-in
 * stubs/java/com/baidu/input/PlumCore.java, which declares no native method, so this library only
 * has to load: it is empty on purpose, with no JNI symbols and no JNI_OnLoad.
 *
 * The build compiles it with the machine's gcc into target/assets/inputcore (pom.xml, execution
 * "inputcore"), the asset that FileHelper installs into the app's files folder.
 */
