/*
 * Declares an empty controller class with no fields or methods.
 */
package com.selrenix.valocloud.backupnew.controllers;

public class ButtonPlayController {
}
