/*
 * Character trie mapping keys to values, used for phrase lookup. add walks or creates one child
 * per key character from a dummy root and marks the last node as a leaf holding the value.
 * bestMatch remembers the deepest leaf passed on its walk, giving the longest stored key at an
 * offset.
 */
package com.fenvovel.search.commons.language.transfer;

public class Trie<T> {
    
    // a dummy starting node
    private TrieNode<T> root = new TrieNode<T>(' ');
    
    public void add(char[] key, T value) {
        
        // Empty keys are ignored, so the root never becomes a leaf.
        if (key.length < 1) {
            
            return;
        }
        
        TrieNode<T> node = root;
            
        for (int i = 0; i < key.length; i++) {
            
            TrieNode<T> child = node.child(key[i]);
            
            if (child == null) {
                child = node.addChild(key[i]);
            }
            
            node = child;
        }
        
        // Marks the end of a stored key; adding the same key again overwrites its value.
        node.setLeaf(true);
        node.setValue(value);
    }
    
    public void add(String key, T value) {
    	
    	if (null == key) {
            
            return;
        }
    	
    	add(key.toCharArray(), value);
    }

    /**
     * Returns the node reached after exactly len characters from offset, leaf or not, or null when
     * the path breaks.
     */
    public TrieNode<T> match(char[] key, int offset, int len) {
        
        TrieNode<T> node = root;
        
        for (int i = 0; i < len; i++) {
            node = node.child(key[offset + i]);
            if (node == null) {
                return null;
            }
        }
        
        return node;
    }

    public TrieNode<T> bestMatch(char[] key, int offset, int len) {
        
        TrieNode<T> best = null;
        TrieNode<T> node = root;
        
        // len is used as the exclusive end index here
        for (int i = offset; i < len; i++) {
            node = node.child(key[i]);
            if (node != null) {
                // Only leaves count, so a bare prefix of a longer key is never returned.
                if (node.isLeaf()) {
                    best = node;
                }
            } else {
                break;
            }
        }
        
        return best;
    }
    
    public TrieNode<T> bestMatch(char[] key, int offset) {
        
        return bestMatch(key, offset, key.length);
    }
}
