/*
 * Builds a MobMenu from a three-item JSON array and checks lookup by a single id, which gives null
 * for an unknown id, and by a list of ids.
 */
package com.caldaza.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

public class MobMenuTest {
	private MobMenu menu;

	@Before
	public void menu() throws Exception {
		menu = new MobMenu(new JSONArray(
				"[{'id':1,'command':'dashboard'},{'id':2,'command':'mobOpenGroup'},{'id':3}]"));
	}

	@Test
	public void findsAnItemByIdOrNull() {
		assertEquals("mobOpenGroup", menu.getMobMenuItemById(2).getCommand());
		assertNull(menu.getMobMenuItemById(7));
	}

	@Test
	public void findsItemsByIdsInTheirOrderLeavingOutUnknownIds() {
		// Asking for 3, 7 and 1 gives the items for 3 then 1: results follow the requested order,
		// and 7, which no item has, is dropped.
		ArrayList<MobMenuItem> items = menu.getMobMenuItemsByIds(
				new ArrayList<Integer>(Arrays.asList(3, 7, 1)));
		assertEquals(2, items.size());
		assertEquals(3, items.get(0).getId());
		assertEquals(1, items.get(1).getId());
	}
}
