package com.arkivanov.essenty.utils.internal

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

/**
 * BINARY retention keeps the marker in compiled classes for opt-in checks but hides it from
 * reflection.
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
annotation class ExperimentalEssentyApi
