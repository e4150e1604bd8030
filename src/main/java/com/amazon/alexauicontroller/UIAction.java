/*
 * Lists the actions a screen element can support.
 */
package com.amazon.alexauicontroller;

/**
 * Actions that an element on the screen supports.
 */
public enum UIAction {
  SELECT,
  EXPAND,
  SCROLL_FORWARD,
  SCROLL_BACKWARD
}
