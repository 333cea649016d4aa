/*
 * Lets the user assign a function to each of six toolbar slots. init splits each gravity_functions
 * entry of the form "index-/name" into a display name and an integer, then labels every button
 * with the name saved for its slot. Tapping a button opens a single-choice dialog with the slot's
 * saved integer passed as the selected index. Picking an item relabels the button and saves both
 * the integer and the name under that slot's key pair, in the preference file named after the
 * package plus "_preferences".
 */
package com.baidu.input;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.baidu.DialogUtil;
import com.baidu.ToastHelper;
import com.wellelor.lib.activity.BaseActivity;
import com.wellelor.lib.utils.SPUtils;

public class ToolBarActivity extends BaseActivity implements View.OnClickListener {

    private Button functionOneButton;
    private Button functionTwoButton;
    private Button functionThreeButton;
    private Button functionFourButton;
    private Button functionFiveButton;
    private Button functionSixButton;
    /**
     * After init these hold only the display text, with the "-/" prefix stripped.
     */
    private String[] functionNames;
    /**
     * Parallel to functionNames, so one dialog position maps to both a name and the integer stored
     * for it.
     */
    private int[] functionValues;
    private SharedPreferences preferences;

    /**
     * Six key pairs, one per slot: each ...Key holds the integer parsed from the chosen entry's
     * prefix, and each ...NameKey holds the text shown on the button.
     */
    public static String functionOneKey = "tool_bar_function_one";
    public static String functionOneNameKey = "tool_bar_function_one_name";
    public static String functionTwoKey = "tool_bar_function_two";
    public static String functionTwoNameKey = "tool_bar_function_two_name";
    public static String functionThreeKey = "tool_bar_function_three";
    public static String functionThreeNameKey = "tool_bar_function_three_name";
    public static String functionFourKey = "tool_bar_function_four";
    public static String functionFourNameKey = "tool_bar_function_four_name";
    public static String functionFiveKey = "tool_bar_function_five";
    public static String functionFiveNameKey = "tool_bar_function_five_name";
    public static String functionSixKey = "tool_bar_function_six";
    public static String functionSixNameKey = "tool_bar_function_six_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("自定义工具栏");
        addBackListener();
        setContentView(R.layout.activity_toolbar);

        functionOneButton = findViewById(R.id.btn_fun_1);
        functionTwoButton = findViewById(R.id.btn_fun_2);
        functionThreeButton = findViewById(R.id.btn_fun_3);
        functionFourButton = findViewById(R.id.btn_fun_4);
        functionFiveButton = findViewById(R.id.btn_fun_5);
        functionSixButton = findViewById(R.id.btn_fun_6);

        functionOneButton.setOnClickListener(this);
        functionTwoButton.setOnClickListener(this);
        functionThreeButton.setOnClickListener(this);
        functionFourButton.setOnClickListener(this);
        functionFiveButton.setOnClickListener(this);
        functionSixButton.setOnClickListener(this);

        // init runs only after all six buttons are found, because it writes their text.
        init();
    }

    @SuppressLint("SetTextI18n")
    private void init() {
        //"-/"作为功能分隔符，解析的时候需注意
        functionNames = getResources().getStringArray(R.array.gravity_functions);
        functionValues = new int[functionNames.length];
        for (int i = 0; i < functionNames.length; i++) {
            // The index must be parsed before the name overwrites the raw entry in place; with the
            // two lines swapped, parseIndex would see no separator and return 0.
            functionValues[i] = parseIndex(functionNames[i]);
            functionNames[i] = parseName(functionNames[i]);
        }

        preferences = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // These defaults apply only while nothing is saved: slot 2 shows 语音输入, slot 5 shows 表情输入
        // and the rest show 无.
        functionOneButton.setText("自定义功能1:" + SPUtils.get(preferences, functionOneNameKey, "无"));
        functionTwoButton.setText("自定义功能2:" + SPUtils.get(preferences, functionTwoNameKey, "语音输入"));
        functionThreeButton.setText("自定义功能3:" + SPUtils.get(preferences, functionThreeNameKey, "无"));
        functionFourButton.setText("自定义功能4:" + SPUtils.get(preferences, functionFourNameKey, "无"));
        functionFiveButton.setText("自定义功能5:" + SPUtils.get(preferences, functionFiveNameKey, "表情输入"));
        functionSixButton.setText("自定义功能6:" + SPUtils.get(preferences, functionSixNameKey, "无"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_fun_1:
                // The cast expects the stored value to be an int, which is how showSelectDialog
                // writes it; when the key is unset the default is 3 for slot 2, 4 for slot 5 and 0
                // for the others.
                showSelectDialog((Button) v, (Integer) SPUtils.get(preferences, functionOneKey, 0));
                break;
            case R.id.btn_fun_2:
                showSelectDialog((Button) v, (Integer) SPUtils.get(preferences, functionTwoKey, 3));
                break;
            case R.id.btn_fun_3:
                showSelectDialog((Button) v, (Integer) SPUtils.get(preferences, functionThreeKey, 0));
                break;
            case R.id.btn_fun_4:
                showSelectDialog((Button) v, (Integer) SPUtils.get(preferences, functionFourKey, 0));
                break;
            case R.id.btn_fun_5:
                showSelectDialog((Button) v, (Integer) SPUtils.get(preferences, functionFiveKey, 4));
                break;
            case R.id.btn_fun_6:
                showSelectDialog((Button) v, (Integer) SPUtils.get(preferences, functionSixKey, 0));
                break;
        }
    }

    private void showSelectDialog(final Button functionButton, int functionIndex) {
        DialogUtil.showSingleChoiceDialog(this, "请选择", functionNames, functionIndex, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the dialog position; e.g. an entry "7-/abc" at position 2 saves 7 under
                // the slot key and abc under the name key.
                String functionName = functionNames[which];
                int functionIndex = functionValues[which];
                ToastHelper.showToast(getApplicationContext(), "已选择" + functionName);
                // The button passed in decides which slot's key pair is written; an id outside the
                // six cases changes nothing beyond the toast.
                switch (functionButton.getId()) {
                    case R.id.btn_fun_1:
                        functionButton.setText("自定义功能1:" + functionName);
                        // Both keys are written together so that the label read in init and the
                        // integer read in onClick stay in step.
                        SPUtils.put(preferences, functionOneKey, functionIndex);
                        SPUtils.put(preferences, functionOneNameKey, functionName);
                        break;
                    case R.id.btn_fun_2:
                        functionButton.setText("自定义功能2:" + functionName);
                        SPUtils.put(preferences, functionTwoKey, functionIndex);
                        SPUtils.put(preferences, functionTwoNameKey, functionName);
                        break;
                    case R.id.btn_fun_3:
                        functionButton.setText("自定义功能3:" + functionName);
                        SPUtils.put(preferences, functionThreeKey, functionIndex);
                        SPUtils.put(preferences, functionThreeNameKey, functionName);
                        break;
                    case R.id.btn_fun_4:
                        functionButton.setText("自定义功能4:" + functionName);
                        SPUtils.put(preferences, functionFourKey, functionIndex);
                        SPUtils.put(preferences, functionFourNameKey, functionName);
                        break;
                    case R.id.btn_fun_5:
                        functionButton.setText("自定义功能5:" + functionName);
                        SPUtils.put(preferences, functionFiveKey, functionIndex);
                        SPUtils.put(preferences, functionFiveNameKey, functionName);
                        break;
                    case R.id.btn_fun_6:
                        functionButton.setText("自定义功能6:" + functionName);
                        SPUtils.put(preferences, functionSixKey, functionIndex);
                        SPUtils.put(preferences, functionSixNameKey, functionName);
                        break;
                }
            }
        }).show();
    }

    /**
     * Returns the text after "-/" only when the split yields exactly two parts; e.g. "3-/abc"
     * gives "abc", while "abc", "1-/a-/b" and "3-/" are returned whole, the last because split
     * drops its trailing empty part.
     */
    private String parseName(String name) {
        String[] names = name.split("-/");
        if (names.length == 2) {
            return names[1];
        }
        return name;
    }

    /**
     * Follows the same two-part rule as parseName; e.g. "12-/abc" yields 12, and "abc" with no
     * separator yields 0.
     */
    private int parseIndex(String name) {
        int result = 0;
        try {
            String[] names = name.split("-/");
            if (names.length == 2) {
                result = Integer.parseInt(names[0]);
            }
        } catch (Exception e) {
            // Unparsable entries fall back to index 0
        }

        return result;
    }

}
