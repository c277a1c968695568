// Stand-in for net.minecraft.world.food.FoodData: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.food;

import net.minecraft.nbt.CompoundTag;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int foodLevel) { this.foodLevel = foodLevel; }
    public float getSaturationLevel() { return saturationLevel; }
    public void setSaturation(float saturation) { this.saturationLevel = saturation; }

    public void addAdditionalSaveData(CompoundTag tag) {
        // Minecraft also saves the tick timer and exhaustion, but this stub keeps neither.
        tag.putInt("foodLevel", foodLevel);
        tag.putFloat("foodSaturationLevel", saturationLevel);
    }

    public void readAdditionalSaveData(CompoundTag tag) {
        if (!tag.contains("foodLevel")) return;
        foodLevel = tag.getInt("foodLevel");
        saturationLevel = tag.getFloat("foodSaturationLevel");
    }
}
