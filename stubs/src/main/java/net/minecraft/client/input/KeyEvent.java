// Stand-in for Minecraft's KeyEvent: a key press, numbered as GLFW key codes (256 Escape, 257 Enter, 262/263 Right/Left, 264/265 Down/Up).
package net.minecraft.client.input;

public record KeyEvent(int key, int keycode, int modifiers) {
}
