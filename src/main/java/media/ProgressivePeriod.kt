package media

import extractor.SeekIndex

data class PeriodId(val uid: Any?, val adGroupIndex: Int = -1) {
    fun isAd() = adGroupIndex != -1
}

class ProgressivePeriod {
    var seekIndex: SeekIndex? = null
    var durationUs = Long.MIN_VALUE + 1 // unset

    fun applySeekIndex(index: SeekIndex) {
        seekIndex = index
        durationUs = index.durationUs
    }
}
