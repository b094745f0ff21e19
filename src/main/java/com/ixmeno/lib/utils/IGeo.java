package com.ixmeno.lib.utils;

/**
 * интерфейс для класса, содержащего геоинформацию
 *
 */
public interface IGeo {
    /**
     * проверка правильности координат
     */
    public boolean isValid();

    /**
     * долгота
     */
    public float getLongitude();

    /**
     * широта
     */
    public float getLatitude();
}
