package com.caldaza.model;

import java.util.ArrayList;

import org.json.JSONArray;

public class MobMenu {
	private ArrayList<MobMenuItem> items = new ArrayList<MobMenuItem>();

	public MobMenu(JSONArray json) {
		for (int i = 0; json != null && i < json.length(); i++) {
			items.add(new MobMenuItem(json.optJSONObject(i)));
		}
	}

	public ArrayList<MobMenuItem> getMobMenuItems() {
		return items;
	}

	/**
	 * Null when no item has the id.
	 */
	public MobMenuItem getMobMenuItemById(int id) {
		for (MobMenuItem item : items) {
			if (item.getId() == id) {
				return item;
			}
		}
		return null;
	}

	/**
	 * The items in the order of the ids; ids that no item has are left out.
	 */
	public ArrayList<MobMenuItem> getMobMenuItemsByIds(ArrayList<Integer> ids) {
		ArrayList<MobMenuItem> found = new ArrayList<MobMenuItem>();
		for (Integer id : ids) {
			MobMenuItem item = getMobMenuItemById(id);
			if (item != null) {
				found.add(item);
			}
		}
		return found;
	}
}
