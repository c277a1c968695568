// Stand-in for net.neoforged.neoforgespi.language.IModInfo: plain, written from Arcana Hub's callers alone.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();
}
