package video

class VideoEventRelay(val listener: player.ComponentListener)
