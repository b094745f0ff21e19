package com.ixmeno.lib.service;

import android.os.Bundle;

import com.ixmeno.lib.service.IxmenoServiceBase.EConnectionStatus;

/**
 * Интерфейс сервиса, через который приложение общается с сервером
 */
public interface IIxmenoService
{
	/**
	 * Returns the full connection status, not a boolean.
	 */
	public EConnectionStatus isConnected();

	public void connect();

	public void disconnect();

	public void sendPacket(Message oMessage);

	public void sendPacketWithFile(Message oFileMessage, Message oMessage);

	public void sendPacketWithFile(Message[] oFileMessages, Message oMessage);

	/**
	 * Request number for a reliable packet (see PacketsSafeDB).
	 */
	public byte getNextSafePacketNumber();

	public Message readPacket();

	public Bundle getStatus();
}
