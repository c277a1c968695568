// Stand-in for com.mojang.brigadier.exceptions.CommandExceptionType: plain, written from Arcana Hub's callers alone.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
