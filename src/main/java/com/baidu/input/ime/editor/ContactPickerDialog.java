/*
 * Shows contact-number dialogs for a CoreString candidate, attached to the input method's
 * candidate window. setItem copies the candidate and asks the core for its contacts, grouping them
 * into groupMap. showContextMenu then offers delete or modify, a contact list, or both. onClick
 * routes the chosen entry to showMessage or showGroups. showGroups shows one group's numbers as a
 * check list, or a group picker first when there are several, and the confirm button commits the
 * checked numbers as text. The mode field records which dialog is open, so the shared click
 * callbacks know how to read each click.
 */
package com.baidu.input.ime.editor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.input.ImeService;
import com.baidu.input.R;
import com.baidu.input.pub.ContactCache;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.ImeGlobals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public final class ContactPickerDialog implements
		DialogInterface.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * groupKeys follows the order of the group picker rows, so a row index in onItemClick maps
	 * straight to its group; checked and displayItems share indexes with the check list.
	 */
	private String[] groupKeys, displayItems;
	private HashMap<String, ArrayList<String>> groupMap;
	private CoreString item;
	private boolean[] checked;
	private boolean hasContact;

	private ImeService ime;
	private AlertDialog dialog;

	private byte mode;

	private String deleteText, modifyText, listText, selectedOption, title;

	private static ContactPickerDialog instance;

	private ContactPickerDialog(ImeService ime) {
		this.ime = ime;
		setMode((byte) 0);
	}

	/**
	 * Any mode above 0 means a dialog is up, and only then is the global cloud flag left on.
	 */
	private final void setMode(final byte mode) {
		ImeGlobals.isCloudEnabled = false;
		if (mode > 0) {
			ImeGlobals.isCloudEnabled = true;
		}
		this.mode = mode;
	}

	/**
	 * An input method service has no activity window, so the dialog borrows the candidate view's
	 * window token and is typed as an attached dialog, which lets it show over other apps.
	 */
	private void showDialog(AlertDialog.Builder builder) {
		dialog = builder.create();
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.token = ime.candidateView.getWindowToken();
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		window.setAttributes(lp);

		dialog.show();
	}

	/**
	 * In check-list mode parseItems rewrites items in place before the empty check, so a bad entry
	 * empties the list and no dialog appears.
	 */
	private void showList(final ArrayList<String> items, final byte mode) {
		setMode(mode);
		if(mode == DialogMode.isCheckList) {
			parseItems(items);
		}
		if (items != null && items.size() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ime);
			ListView listView = new ListView(ime);
			int type = android.R.layout.simple_list_item_multiple_choice;
			if (mode == DialogMode.isGroupList) {
				type = android.R.layout.simple_list_item_1;
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(ime, type,
					items) {
				public View getView(int position, View convertView,
						ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					if (view != null) {
						if (view instanceof CheckedTextView) {
							CheckedTextView ct = (CheckedTextView) view;
							ct.setTextColor(Color.BLACK);
						} else {
							((TextView) view).setTextColor(Color.BLACK);
						}
					}
					return view;
				}
			};
			listView.clearChoices();
			if (listView.getAdapter() == null) {
				listView.setAdapter(adapter);
			}
			listView.setOnItemClickListener(this);
			listView.setItemsCanFocus(false);
			if (mode == DialogMode.isGroupList) {
				listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
				builder.setTitle(title);
				builder.setCancelable(true);
				builder.setNegativeButton(R.string.cancel, this);
			} else {
				listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				// Pre-checks the rows that parseItems marked, which keeps the visible checks and
				// the checked array in step.
				for (int i = 0; i < checked.length; i++) {
					listView.setItemChecked(i, checked[i]);
				}
				builder.setTitle(title);
				builder.setPositiveButton(R.string.confirm, this);
				builder.setNegativeButton(R.string.no, this);
				builder.setCancelable(false);
			}
			listView.setDivider(new ColorDrawable(android.graphics.Color.LTGRAY));
			listView.setDividerHeight(1);
			builder.setView(listView);

			// The list view only gets a parent FrameLayout once the dialog has been created and
			// shown, so the white background must be set after this call.
			showDialog(builder);
			((FrameLayout) listView.getParent())
					.setBackgroundColor(android.graphics.Color.WHITE);
		}
	}

	private final void showMessage(boolean isDelete) {
		setMode((byte) 2);

		AlertDialog.Builder builder = new AlertDialog.Builder(ime);
		builder.setMessage(isDelete ? R.string.ask_delete
				: R.string.ask_modify);
		builder.setTitle(item.value);
		builder.setPositiveButton(R.string.confirm, this);
		builder.setNegativeButton(R.string.no, this);
		builder.setCancelable(false);

		showDialog(builder);
	}

	/**
	 * Each entry starts with one digit that indexes ContactCache.labels, and the rest is the
	 * number. For example "1123" becomes labels[1] + "123" and starts checked, because labels 0
	 * and 1 are pre-selected. A non-digit first character clears the whole list.
	 */
	private final void parseItems(final ArrayList<String> src) {
		checked = new boolean[src.size()];
		displayItems = new String[src.size()];
		for (int i = 0; i < checked.length; i++) {
			String contact = src.get(i);
			final String mark = contact.substring(0, 1);
			String phone = contact.substring(1);
			int labelIndex = 0;
			try {
				labelIndex = Integer.parseInt(mark);
			} catch (Exception e) {
				src.clear();
				return;
			}

			if (labelIndex == 0 || labelIndex == 1) {
				checked[i] = true;
			}

			phone = ContactCache.labels[labelIndex] + phone;
			displayItems[i] = phone;

			src.set(i, phone);
		}
	}

	/**
	 * The reference comparison returns null only when both are null. Two present strings give a
	 * two-item menu, and one gives a one-item menu.
	 */
	private String[] buildOptions(String one, String two) {
		if (one == two) {
			return null;
		} else if (one != null && two != null) {
			return new String[]{one, two};
		} else {
			return new String[]{one != null ? one : two};
		}
	}

	private final void loadContacts() {
		if (item.hasFlag((short) 1)) {
			title = item.value;

			// The core returns names in the first half and numbers in the second, so a length of 6
			// pairs indexes 0/3, 1/4 and 2/5.
			String[] contacts = null;
			synchronized (ImeGlobals.core) {
				int cityId = ImeGlobals.core.getCandidateCount(item);
				if (cityId != -1) {
					contacts = ImeGlobals.core.PlCtGetContact(cityId);
				}
			}
			if (contacts == null) {
				groupMap = null;
				return;
			}

			int size = contacts.length >> 1;
			int index = -1;
			displayItems = new String[size];
			checked = new boolean[size];
			groupMap = new HashMap<String, ArrayList<String>>();
			for (int i = 0; i < size; i++) {
				int j = i + size;
				// A number such as "555``Work" goes under group "Work" as "name : 555"; a number
				// without the separator goes under the candidate's own text (title).
				index = contacts[j].indexOf("``");
				String phone;
				String item2;
				// If the item has group info, process accordingly
				if (index != -1) {
					item2 = contacts[j].substring(index + 2);
					phone = contacts[i] + " : " + contacts[j].subSequence(0, index);
					if (!groupMap.containsKey(item2)) {
						ArrayList<String> phones = new ArrayList<String>();
						phones.add(phone);
						groupMap.put(item2, phones);
					} else {
						groupMap.get(item2).add(phone);
					}
				} else {
					phone = contacts[i] + " : " + contacts[j];
					if (groupMap.containsKey(title)) {
						groupMap.get(title).add(phone);
					} else {
						ArrayList<String> phones = new ArrayList<String>();
						phones.add(phone);
						groupMap.put(title, phones);
					}
				}
			}
		}
	}

	/**
	 * Goes back to mode 0 and refreshes the controller; for dictionary type 1 it also sets the
	 * pending-refresh flag first.
	 */
	private final void reset() {
		setMode((byte) 0);
		if (ImeGlobals.dictType == 1) {
			ime.imeFlags.refreshPending = true;
		}
		ime.imeController.update();
	}

	/**
	 * Values for the mode field: 1 is the context menu, 2 the confirm message, 3 the number check
	 * list and 4 the group picker.
	 */
	private final class DialogMode {
		public final static byte isNotEnableDefault = 0x00;
		public final static byte hasPopped = 0x01;
		public final static byte isMessageDialog = 0x02;
		public final static byte isCheckList = 0x03;
		public final static byte isGroupList = 0x04;
	}

	// Returns the shared instance, creating it on first use.
	public static ContactPickerDialog getInstance(ImeService ime) {
		if (instance == null) {
			instance = new ContactPickerDialog(ime);
		}
		instance.initStrings(ime);

		return instance;
	}

	private final void initStrings(ImeService ime) {
		this.deleteText = this.ime.getResources().getString(R.string.delete);
		this.modifyText = this.ime.getResources().getString(R.string.modify);
		this.listText = this.ime.getResources().getString(R.string.contact_list);
		ContactCache.loadLabels(ime);
	}

	public final void close() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		item = null;
		ImeGlobals.isCloudEnabled = false;
	}

	/**
	 * Keeps its own CoreString, filled from cs by copy, and rebuilds groupMap at once; null clears
	 * the item but leaves the old groupMap.
	 */
	public final void setItem(CoreString cs) {
		if (cs == null) {
			item = null;
			return;
		}
		item = new CoreString();
		item.copy(cs);
		loadContacts();
	}

	public final void showGroups() {
		if (groupMap == null) {
			return;
		}

		byte type = 0;
		int groupAmount = groupMap.size();
		groupKeys = new String[groupAmount];
		Set<String> groupSet = groupMap.keySet();
		Iterator<String> iterator = groupSet.iterator();
		ArrayList<String> items = new ArrayList<String>();
		// With one group, its list is passed to showList directly, and parseItems there rewrites
		// that same list held in groupMap.
		if (groupAmount == 1) {
			// only one group: show its contacts directly
			type = DialogMode.isCheckList;
			groupKeys[0] = iterator.next();
			items = groupMap.get(groupKeys[0]);
		} else if (groupAmount > 1) {
			// many groups: let the user pick one first
			type = DialogMode.isGroupList;
			int i = 0;
			while (iterator.hasNext()) {
				groupKeys[i] = iterator.next();
				items.add(groupKeys[i]);
				i++;
			}
		} else {
			return;
		}

		showList(items, type);
	}

	public final void onClick(DialogInterface dialog, int which) {
		switch (mode) {
		// In the context menu, which is a row index. Row 0 is always options[0], which is saved in
		// selectedOption, and a row 1 exists only when both options are present, which makes it
		// the list option. The negative button gives a negative value and falls to reset.
		case DialogMode.hasPopped:
			switch (which) {
			case 0:
				if (selectedOption.equals(modifyText)) {
					showMessage(false);
				} else if (selectedOption.equals(deleteText)) {
					showMessage(true);
				} else if (selectedOption.equals(listText)) {
					showGroups();
				}
				selectedOption = null;
				return;
			case 1:
				showGroups();
				return;
			default:
				break;
			}
			break;
		case DialogMode.isMessageDialog:
			if (which == DialogInterface.BUTTON_POSITIVE) {
				synchronized (ImeGlobals.core) {
					// Command 4 is sent only when the user confirms; the dialog then closes
					// through reset below.
					ImeGlobals.core.PlQueryCmd(item.index, 4);
				}
			}
			break;
		case DialogMode.isCheckList:
			if (which == DialogInterface.BUTTON_POSITIVE) {
				InputConnection ic = ime.getCurrentInputConnection();
				CharSequence text = null;
				if (ic != null) {
					// If the text just before the cursor already equals the candidate, only ":" is
					// added, so the name is not written twice.
					text = ic.getTextBeforeCursor(title.length(), 0);
				}
				StringBuilder sb;
				if(text != null && title.contentEquals(text)) {
					sb = new StringBuilder(":");
				} else {
					sb = new StringBuilder(title + ":");
				}
				boolean canInput = false;
				for (int i = 0; i < checked.length; i++) {
					if (checked[i]) {
						String contact = displayItems[i];
						// A checked "Mobile:138" is appended as " Mobile138", with the text before
						// the colon kept as the label. Rows without a colon are skipped, and
						// nothing is committed unless at least one row is added.
						int blank = contact.indexOf(":");
						
						if(blank != -1) {
							String label = contact.substring(0, blank);
							sb.append(" " + label + contact.substring(blank + 1));
							canInput = true;
						}
					}
				}

				if (canInput) {
					ime.imeController.commitText(sb.toString());
					ImeGlobals.featureFlags.incrementSecondaryShort((short) 226);
				}
			}
		// The check-list branch also reaches here, so both modes end with the same reset and
		// cleanup.
		case DialogMode.isGroupList:
			break;
		default:
			return;
		}

		reset();
		this.dialog = null;
		this.item = null;
	}

	public final void onItemClick(AdapterView<?> adapterView, View v, int index,
			long id) {
		if (mode == DialogMode.isCheckList) {
			if (v instanceof CheckedTextView) {
				// Only the checked array is read on confirm, so the view's check state is set from
				// it to keep the two in step.
				checked[index] = !checked[index];
				((CheckedTextView) v).setChecked(checked[index]);
			}
		} else if (mode == DialogMode.isGroupList && groupKeys != null
				&& groupKeys.length > 1) {
			// Replaces the group picker with the chosen group's numbers as a check list.
			ArrayList<String> groupItems = groupMap.get(groupKeys[index]);
			dialog.dismiss();
			showList(groupItems, DialogMode.isCheckList);
		}
	}

	public final void showContextMenu() {
		if (item == null) {
			return;
		}

		String deleteOption = null, modifyOption = null;
		// Delete is offered when command 21 reports a stored contact, and modify when it reports
		// none; both depend on the config flag and on item.canDel().
		if (ImeGlobals.configFlags[4]
				&& item.canDel()) {
			synchronized (ImeGlobals.core) {
				hasContact = ImeGlobals.core.PlQueryCmd(item.index,
						21) > 0;
			}

			if (hasContact) {
				deleteOption = deleteText;
			} else {
				modifyOption = modifyText;
			}
		}

		String showListOption = null;
		if (item.hasFlag((short) 1)) {
			showListOption = listText;
		}
		String[] options = buildOptions(deleteOption != null ? deleteOption
				: modifyOption, showListOption);
		if (options == null) {
			return;
		}

		setMode((byte) 1);

		if (ImeService.inputHelper != null) {
			ImeService.inputHelper.resetAll();
			ime.imeController.cancelPending();
		}
		refreshInput();
		AlertDialog.Builder builder = new AlertDialog.Builder(ime);
		builder.setTitle(item.value);
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.cancel, this);
		builder.setItems(options, this);
		// Saved because a click on row 0 only gives an index, and onClick matches this text to
		// pick the action.
		selectedOption = options[0];
		showDialog(builder);
	}

	/**
	 * Turns on symbol mode and finishes the current input; update runs only when the state reset
	 * asks for it.
	 */
	public final void refreshInput() {
		ImeGlobals.isSymbolMode = true;
		boolean callUpdate = ime.imeState.reset();
		ime.imeController.finishInput();
		if (callUpdate) {
			ime.imeController.update();
		}
	}
}
