package com.fenriro.sdk.veui.data

/** There is not enough free storage for the work. */
class NoSpaceLeftException : Exception("Not enough space left on the device")

/** The trimmed videos' total duration is outside the allowed range. */
class InvalidTrimmerDurationException : Exception("Invalid duration of the trimmed videos")

/** The user stopped the trimmer's task. */
class StoppedTrimmerTaskException : Exception("The trimmer task was stopped")
