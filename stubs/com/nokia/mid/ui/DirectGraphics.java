/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves here. The game
 * only keeps a reference to it (GameEngine.directGraphics) and calls none of its members.
 */
package com.nokia.mid.ui;

/**
 * Empty, unlike Nokia's interface, which declares drawing methods.
 */
public interface DirectGraphics {
}
