package ru.dalretra.android.fragments;

/**
 * The Help entry of the drawer menu. MainActivity never shows this screen: selecting the entry
 * opens the support FAQ instead, so only the class identity is used.
 */
public class HelpFragment extends ZenFragment {
}
