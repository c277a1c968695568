// Stand-in for net.neoforged.fml.event.IModBusEvent: plain, written from Arcana Hub's callers alone.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
