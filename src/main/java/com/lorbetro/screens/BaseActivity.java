/*
 * Adds nothing to BetterActivity, so screens that extend it behave exactly like BetterActivity.
 */
package com.lorbetro.screens;

public class BaseActivity extends BetterActivity
{
}
