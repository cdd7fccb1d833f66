/*
 * Collects incoming bytes into a growable array and hands out the part not yet taken. readBytes
 * appends at m_fill, growing the array as needed, and getbytesfill returns the bytes from m_pos to
 * m_fill through a ByteBuffer whose position mirrors m_pos.
 */
package com.miratra;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ReadBuffer {

	int m_size;
	byte[] m_data;
	byte[] m_tmpData = new byte[1024];
	ByteBuffer m_bb;
	int m_readbuffersize;
	int m_pos;
	int m_fill;
	/**
	 * Growth cap: from 8192, doubling reaches 4194304 and the next step is capped at 5242880.
	 */
	static int MAX_BUF_SIZE = 1024 * 1024 * 5;
	
	public ReadBuffer () {
		m_size = 1024 * 8;
		m_data = new byte[m_size];
		m_bb = ByteBuffer.wrap(m_data);
		m_pos = 0;
		m_fill = 0;
	}
	
	// doubles the buffer up to MAX_BUF_SIZE, keeping the read position
	boolean resize() {
		if (m_size >= MAX_BUF_SIZE) {
			return false;
		}
		int newSize = m_size * 2;
		if (newSize > MAX_BUF_SIZE) {
			newSize = MAX_BUF_SIZE;
		}
		byte[] newBuf = new byte[newSize];
		System.arraycopy(m_data, 0, newBuf, 0, m_size); 
		m_size = newSize;
		m_data = newBuf;
	
		// The new array needs a new wrapper, positioned at m_pos so getbytesfill continues where
		// it stopped.
		m_bb = ByteBuffer.wrap(m_data);
		((Buffer) m_bb).position(m_pos);

		return true;
	}
	
	public byte[] getArray() {
		return m_data;
	}
	
	public void clear() {
		((Buffer) m_bb).position(0);
		m_pos = 0;
		m_fill = 0;
	}
	
	public int readBytes(byte[] bt, int size) {
		int ret = -1;
		// A size of -1 copies nothing and returns -1; returns 0 when the data cannot fit even at
		// the cap.
		if (size != -1) {
			while (m_size - m_fill < size) {
				if (!resize()) {
					ret = 0;
					return ret;
				}
			}
			System.arraycopy(bt, 0, m_data, m_fill, size);
			m_fill += size;
			ret = size;
	

		}
		return ret;
	
	}
	
	public byte[] getbytesfill() {
		int recvSize = m_fill - m_pos;
		byte[] recvData = new byte[recvSize];
		m_bb.get(recvData, 0, recvSize);
		m_pos = m_bb.position();
		return recvData;
	}

}
