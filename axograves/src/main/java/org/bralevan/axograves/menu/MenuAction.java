/*
 * Lists the actions a menu slot can trigger; MenuController switches on every one of them.
 */
package org.bralevan.axograves.menu;

public enum MenuAction {
    GRAVE,
    TELEPORT,
    LOCATOR,
    DETAILS,
    PREVIOUS_PAGE,
    NEXT_PAGE,
    REFRESH,
    CLOSE,
    BACK
}
