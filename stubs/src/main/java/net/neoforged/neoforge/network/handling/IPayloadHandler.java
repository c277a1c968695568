// Stand-in for net.neoforged.neoforge.network.handling.IPayloadHandler: plain, written from Arcana Hub's callers alone.
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
