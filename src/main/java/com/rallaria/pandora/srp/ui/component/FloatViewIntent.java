package com.rallaria.pandora.srp.ui.component;

/**
 * What a float panel was opened with, handed to onNewIntent.
 */
public class FloatViewIntent {
}
