package tasks

import java.util.concurrent.Semaphore

class GatedExecutor(val permits: Semaphore)
