// One track of a playlist: the row object of TrackModel

class TrackData {
    String	artist;
    String	album;
    String	title;
    String	file;

    TrackData(String artist, String album, String title, String file) {
	this.artist = artist;
	this.album = album;
	this.title = title;
	this.file = file;
    }
}
