package source

typealias PeriodId = media.PeriodId
