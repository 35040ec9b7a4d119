package plugin

typealias ResultCallback = channel.MethodResult
