package com.nordato.appkb;

import com.nordato.appkb.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 广告数据列表
 * 
 */
public class MessageList {

	/**
	 * Every access below locks on this list.
	 */
	private List items;

	private MessageList() {
		items = new ArrayList();
	}

	private static MessageList instance = null;

	public static MessageList getInstance() {
		if (instance == null) {

			instance = new MessageList();
		}

		return instance;
	}

	public boolean remove(AdBody body) {
		synchronized (items) {

			Logger.log("remove--------" + body.id);
			// Relies on AdBody.equals, while add and contains match by id.
			return items.remove(body);
		}
	}

	public boolean add(AdBody body) {

		synchronized (items) {
			// An entry whose id is already present is rejected and false is returned.
			if (contains(body))
				return false;

			return items.add(body);
		}

	}

	public int size() {
		synchronized (items) {
			return items.size();
		}
	}

	/**
	 * Returns the live list. The lock ends on return, so callers iterate it unguarded.
	 */
	public List getItems() {
		synchronized (items) {
			return items;
		}
	}

	public AdBody get(int index) {
		synchronized (items) {
			return (AdBody) items.get(index);
		}

	}

	/**
	 * Takes no lock itself. add calls it while holding the lock.
	 */
	public boolean contains(AdBody adBody) {
		if (adBody == null)
			return false;

		for (Iterator it = items.iterator(); it.hasNext();) {
			AdBody b = (AdBody) it.next();
			if (b.id == adBody.id) {
				return true;
			}
		}
		return false;
	}
}
