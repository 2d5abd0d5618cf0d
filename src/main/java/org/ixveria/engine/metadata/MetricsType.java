/*
 * Names the metrics a step can report, covering row counts, file counts, sizes and speed, with
 * Other for anything else.
 */
package org.ixveria.engine.metadata;

public enum MetricsType {
	Source_Count,
	Target_Count,
	Rows_Affected,
	Rows_Inserted,
	CTAS,
	Rows_Deleted,
	Rows_Updated,
	Rows_Downloaded,
	Rows_Copied,
	Speed_MBPS,
	Size_Bytes, 
	Rows_Cached, 
	Files_Scanned,
	Files_Selected,
	Files_Cleaned,
	Files_Staged,
	Size_Bytes_Staged,
	Other,
}
