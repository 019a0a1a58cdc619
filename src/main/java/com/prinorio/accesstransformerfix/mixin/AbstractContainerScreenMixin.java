package com.prinorio.accesstransformerfix.mixin;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Has Mixin call the plugin for the target screen class. It adds nothing: the plugin does the
 * work in postApply, after every mixin of lower priority.
 */
@Mixin(targets = "net.minecraft.client.gui.screens.inventory.AbstractContainerScreen")
public abstract class AbstractContainerScreenMixin {
}
