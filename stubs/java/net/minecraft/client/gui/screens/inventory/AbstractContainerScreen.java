package net.minecraft.client.gui.screens.inventory;

/**
 * Stand-in for the game's container screen class, which can't be had here: a plain class with
 * members of mixed access for access transformer rules to change, and no game logic.
 */
public class AbstractContainerScreen {
	private final int slotCount = 9;
	protected int leftPos;
	public String title = "Container";

	private void renderSlot(int slot) {
	}

	private void renderSlot(int slot, int color) {
	}

	void renderLabels() {
	}
}
