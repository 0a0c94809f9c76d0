/*
 * Callers hold a running loader only through this type, so the one thing they can do with it is
 * cancel it.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

/**
 * The common type of the track-info tasks (MetadataFetchTask, AssetInfoLoader, FileInfoLoader),
 * so a screen can keep and cancel whichever one runs. AsyncTask's cancel(boolean) implements it.
 */
interface TrackInfoLoader {
	boolean cancel(boolean mayInterruptIfRunning);
}
