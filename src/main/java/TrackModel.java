// Table model for a table of tracks

class TrackModel extends TableDataModel {
    public int getColumnCount() {
	return 3;
    }

    public String getColumnName(int col) {
	switch (col) {
	case 0: return "Artist";
	case 1: return "Album";
	case 2: return "Title";
	default: return null;
	}
    }

    /**
     * Only artist, album and title appear; the file stays in the TrackData row for Playlist to use
     * but is never displayed.
     */
    public Object getValueAt(int rowIndex, int col) {
	TrackData data = (TrackData) getRow(rowIndex);
	switch (col) {
	case 0: return data.artist;
	case 1: return data.album;
	case 2: return data.title;
	default: return null;
	}
    }

    /**
     * Columns match getValueAt; for any other column every row compares equal, so a sort leaves
     * the order unchanged.
     */
    public int compareRows(Object r1, Object r2, int col) {
	TrackData d1 = (TrackData) r1;
	TrackData d2 = (TrackData) r2;
	switch (col) {
	case 0: return compareString(d1.artist, d2.artist);
	case 1: return compareString(d1.album, d2.album);
	case 2: return compareString(d1.title, d2.title);
	default: return 0;
	}
    }
}
