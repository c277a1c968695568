// Stand-in for net.minecraft.world.entity.player.Player: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.event.EventHooks;

public abstract class Player extends LivingEntity {
    protected static final EntityDataAccessor<Byte> DATA_PLAYER_MODE_CUSTOMISATION = new EntityDataAccessor<>(17);

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private Component displayname;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        if (gameProfile != null) setUUID(gameProfile.getId());
        if (pos != null) moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
        this.inventoryMenu = new InventoryMenu(inventory);
        this.containerMenu = inventoryMenu;
    }

    public Player(Level level, GameProfile gameProfile) {
        this(level, null, 0.0F, gameProfile);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }

    public abstract boolean isSpectator();
    public abstract boolean isCreative();

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }
    @Override
    public String getScoreboardName() { return gameProfile.getName(); }

    public void refreshDisplayName() { displayname = EventHooks.getPlayerDisplayName(this, getName()); }

    @Override
    public Component getDisplayName() {
        if (displayname == null) refreshDisplayName();
        return PlayerTeam.formatNameForTeam(getTeam(), displayname);
    }

    /** The stand-in has no screen of its own: the message goes the way of a system message. */
    public void displayClientMessage(Component message, boolean overlay) { sendSystemMessage(message); }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) { }

    public void closeContainer() { doCloseContainer(); }
    /**
     * Minecraft's server player also runs the open menu's removed hook here, but this stub only
     * switches back to the inventory menu.
     */
    public void doCloseContainer() { containerMenu = inventoryMenu; }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.setItem(inventory.selected, stack);
        else inventory.offhand.set(0, stack);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Minecraft's player also saves experience, score and ender chest contents, but this stub
        // does not write them.
        tag.put("Inventory", inventory.save(new net.minecraft.nbt.ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        CompoundTag abilitiesTag = new CompoundTag();
        abilities.addSaveData(abilitiesTag);
        tag.put("abilities", abilitiesTag);
        foodData.addAdditionalSaveData(tag);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.load(tag.getList("Inventory", net.minecraft.nbt.Tag.TAG_COMPOUND));
        inventory.selected = tag.getInt("SelectedItemSlot");
        abilities.loadSaveData(tag.getCompound("abilities"));
        foodData.readAdditionalSaveData(tag);
    }
}
