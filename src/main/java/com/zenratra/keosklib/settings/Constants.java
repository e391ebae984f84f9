/*
 * Holds SETTINGS_SECTION, whose ordinal doubles as the position of a section in the settings list.
 */
package com.zenratra.keosklib.settings;

/**
 * Constants of the settings screen.
 */
public class Constants
{
    /**
     * The sections of the settings screen, in the order they are listed (the string-array
     * settings_sections holds their titles in this order).
     */
    public static enum SETTINGS_SECTION
    {
        /**
         * SettingsActivity maps a list position to values()[position]. Adding or reordering
         * sections must therefore keep settings_sections in step.
         */
        ABOUT, LEGAL, HELP, STORAGE, SHOWROOM, POWERED_BY, RESTORE_PURCHASES, RECOMMEND, FEEDBACK, APP_ID, APP_IMPROVEMENT
    }
}
