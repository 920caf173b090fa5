/*
 * Names four buffer phases: idle, buffering, ready and ended.
 */
package com.dralerix.yuno.core.model

enum class BufferState { IDLE, BUFFERING, READY, ENDED }
