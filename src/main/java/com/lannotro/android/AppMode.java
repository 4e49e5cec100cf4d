package com.lannotro.android;

/** Screen modes of MainActivity; only READY has a layout. */
public enum AppMode {
    READY
}
