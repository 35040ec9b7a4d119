package support

typealias Logger = logging.Logger
