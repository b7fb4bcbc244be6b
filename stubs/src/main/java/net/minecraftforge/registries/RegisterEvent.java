// Stand-in for the game and its loader (stubs/, see README): only what the mod calls.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;

/** Fired on the mod bus when the registries take their entries. */
public class RegisterEvent extends Event {
}
