package com.ixmeno.diary.gui.common;

import com.ixmeno.lib.gui.common.GrandActivityBase;

/**
 * Базовое окно дневника
 */
public class GrandActivity0Adv extends GrandActivityBase
{
}
