// Stand-in for Brigadier's command tree node (literal nodes only, as the code registers).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Predicate<S> requirement = s -> true;
    private Command<S> command;

    public CommandNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Command<S> getCommand() {
        return command;
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.name);
        if (existing == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) existing.command = node.command;
        // Merging also replaces the existing node's requirement with the new one's, whereas
        // Brigadier's addChild keeps the existing requirement and merges only the command and
        // children.
        existing.requirement = node.requirement;
        node.children.values().forEach(existing::addChild);
    }

    void set(Predicate<S> requirement, Command<S> command) {
        this.requirement = requirement;
        this.command = command;
    }

    public static <S> void configure(CommandNode<S> node, Predicate<S> requirement, Command<S> command) {
        node.set(requirement, command);
    }
}
