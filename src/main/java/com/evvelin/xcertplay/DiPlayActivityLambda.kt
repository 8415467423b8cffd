package com.evvelin.xcertplay

// Function object that holds the activity and a class id.
class DiPlayActivityLambda(
    @JvmField public val activity: DiPlayActivity,
    @JvmField public val classId: Int
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = DiPlayActivityCallback(activity, classId)(p1)
}
