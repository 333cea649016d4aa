package com.baidu.input.layout.ciku.cell;

import android.content.Context;

import com.baidu.input.pub.CellInfo;
import com.baidu.input.pub.ImeGlobals;

public class CellManager {
	/**
	 * Enable or disable the cell.
	 * 
	 * @param cell
	 *            The cell to be operated.
	 */
	public static void toggleCell(CellInfo cell) {
		if (cell == null) {
			return;
		}
		
		// Enabling and re-reading the cell happen under the core lock, so the cell's enabled flag
		// reflects the toggle before anything else uses the core.
		synchronized(ImeGlobals.core) {
			ImeGlobals.core.PlCellEnable(cell.getID(), !cell.getEnabled());
			ImeGlobals.core.PlCellGetinfoById(cell, cell.getID());
		}
	}

	public static int findCellId(String tag) {
		return ImeGlobals.core.installCell(tag);
	}

	public static void refreshCell(CellInfo cell) {
		if (cell == null) {
			return;
		}
		
		ImeGlobals.core.PlCellGetinfoById(cell, cell.getID());
	}

	/**
	 * Uninstall the cell.
	 * 
	 * @param context
	 *            The screen asking, whose context reloads the engine (the keyboard service may
	 *            not be running).
	 * @param cell
	 *            The cell to be operated.
	 */
	public static void uninstallCell(Context context, CellInfo cell) {
		if (cell == null) {
			return;
		}

		synchronized(ImeGlobals.core) {
			ImeGlobals.core.PlCellUninstall(cell.getID());
			// The engine is closed and reinitialised after the uninstall while the lock is still
			// held.
			ImeGlobals.closeEngine();
			ImeGlobals.reinitEngine(context);
		}
	}

	/**
	 * Return a cell object for the given index.
	 * 
	 * @param guid
	 *            The id of the cell.
	 * @return The cell object.
	 */
	public static CellInfo getCellById(int guid) {
		CellInfo cell = new CellInfo();
		ImeGlobals.core.PlCellGetinfoById(cell, guid);
		return cell;
	}

	/**
	 * Returns all installed cells.
	 * 
	 * @return The list of all installed cells.
	 */
	public static CellInfo[] getAllCells() {
		int number = ImeGlobals.core.PlCellCount();
		// PlCellGetinfo receives pre-created objects. A count of zero yields an empty array.
		CellInfo[] cells = new CellInfo[number];

		for (int i = 0; i < number; i++) {
			cells[i] = new CellInfo();
		}

		// Fetch and return all cells.
		synchronized(ImeGlobals.core) {
			ImeGlobals.core.PlCellGetinfo(cells);
		}

		return cells;
	}
}
