package com.alrotec.livestream.model;

/**
 * Reply of the alarm contacts lookup; the app reads none of its fields.
 */
public class Contacts {
}
