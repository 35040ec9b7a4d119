package sink

class AudioConfig
