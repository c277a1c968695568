// Stand-in for net.minecraft.network.syncher.EntityDataAccessor: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.syncher;

/** The slot number of one synched entity value, typed by the value it holds. */
public record EntityDataAccessor<T>(int id) {
}
