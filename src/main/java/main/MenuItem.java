/*
 * Builds a menu tree: each node adds itself to its parent's child list when constructed. A parent
 * tracks one highlighted child by index, and that child's selected flag mirrors the index. The
 * select methods move the highlight with wraparound, and clearAll drops the child lists and next
 * links throughout a subtree.
 */
package main;

import java.util.Vector;

public final class MenuItem {
	public String name;
	public String description;
	public MenuItem next;
	public Vector children;
	public byte depth;
	public short posX;
	public short posY;
	public boolean selected;
	private byte selectedIndex;

	/**
	 * The next argument is not stored. The child list is created lazily, so a leaf keeps children
	 * null.
	 */
	public MenuItem(MenuItem parent, String name, String description, MenuItem next) {
		selectedIndex = -1;
		this.name = name;
		this.description = description;
		this.next = null;
		if (parent == null) {
			return;
		}
		if (parent.children == null) {
			parent.children = new Vector(3, 1);
		}
		parent.children.addElement(this);
	}

	public final void selectFirst(int i) {
		if (children != null && 0 < children.size()) {
			if (selectedIndex >= 0) {
				((MenuItem) children.elementAt(selectedIndex)).selected = false;
			}
			((MenuItem) children.elementAt(0)).selected = true;
			selectedIndex = 0;
		}
	}

	public final MenuItem getSelected() {
		if (selectedIndex >= 0) {
			return (MenuItem) children.elementAt(selectedIndex);
		}
		return null;
	}

	public final void selectNext() {
		if (selectedIndex >= 0) {
			((MenuItem) children.elementAt(selectedIndex)).selected = false;
			// Wraps at the end: with three children, index 2 becomes (2+1)%3 = 0.
			selectedIndex = (byte)((selectedIndex + 1) % children.size());
		} else {
			selectedIndex = 0;
		}
		((MenuItem) children.elementAt(selectedIndex)).selected = true;
	}

	public final void selectPrevious() {
		if (selectedIndex >= 0) {
			((MenuItem) children.elementAt(selectedIndex)).selected = false;
			// Adding the size keeps the dividend non-negative: index 0 of three becomes (0-1+3)%3
			// = 2.
			selectedIndex = (byte)((selectedIndex - 1 + children.size()) % children.size());
		} else {
			selectedIndex = 0;
		}
		((MenuItem) children.elementAt(selectedIndex)).selected = true;
	}

	public final void clearAll() {
		if (children != null) {
			for (int i = 0; i < children.size(); ++i) {
				((MenuItem) children.elementAt(i)).clearAll();
			}
		}
		children = null;
		next = null;
	}
}
