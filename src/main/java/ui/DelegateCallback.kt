package ui

import transition.ActivityHost

interface DialogDelegate

class DelegateCallback(val delegate: DialogDelegate, val host: ActivityHost)
