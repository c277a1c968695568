// Stand-in for net.neoforged.neoforge.client.event.RenderNameTagEvent: plain, written from Arcana Hub's callers alone.
package net.neoforged.neoforge.client.event;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/** Posted when an entity's name tag is drawn; listeners may change its text. */
public class RenderNameTagEvent extends net.neoforged.bus.api.Event {
    private final Entity entity;
    private final Component originalContent;
    private Component content;

    public RenderNameTagEvent(Entity entity, Component content) {
        this.entity = entity;
        this.originalContent = content;
        this.content = content;
    }

    public Entity getEntity() { return entity; }
    public Component getOriginalContent() { return originalContent; }
    public Component getContent() { return content; }
    public void setContent(Component content) { this.content = content; }
}
