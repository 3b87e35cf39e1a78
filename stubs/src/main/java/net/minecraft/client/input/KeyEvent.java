// Stand-in for Minecraft's KeyEvent: a key press, numbered as SDL scancodes (41 Escape, 40 Enter, 79/80 Right/Left, 81/82 Down/Up).
package net.minecraft.client.input;

public record KeyEvent(int key, int keycode, int modifiers) {
}
