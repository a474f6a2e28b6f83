package com.fenvovel.search.commons.language.transfer;

import java.util.HashMap;
import java.util.Map;

/**
 * A node of a {@link Trie}: the char it stands for, its depth (the length of the key that ends
 * here; the root has level 0), its children, and the value of the key when a key ends here.
 */
public class TrieNode<T> {

    private final char ch;
    private final int level;
    private final Map<Character, TrieNode<T>> children = new HashMap<Character, TrieNode<T>>();
    private boolean leaf = false;
    private T value;

    public TrieNode(char ch) {
        this(ch, 0);
    }

    private TrieNode(char ch, int level) {
        this.ch = ch;
        this.level = level;
    }

    public char getChar() {
        return ch;
    }

    public int getLevel() {
        return level;
    }

    public TrieNode<T> child(char c) {
        return children.get(c);
    }

    /**
     * Returns the child for c, creating it when it does not exist yet.
     */
    public TrieNode<T> addChild(char c) {
        TrieNode<T> child = children.get(c);
        if (child == null) {
            child = new TrieNode<T>(c, level + 1);
            children.put(c, child);
        }
        return child;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
