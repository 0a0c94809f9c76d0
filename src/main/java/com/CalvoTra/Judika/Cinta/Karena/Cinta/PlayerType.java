/*
 * An enum with a single constant, so any switch over it has one case.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

/**
 * How audio is played. Only the streaming player exists.
 */
public enum PlayerType
{
	STREAM
}
