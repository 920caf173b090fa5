package com.dralerix.yuno.feature.player

/**
 * 每个词的动画常量：相位 [phase] 与起伏量 [breathe]。
 */
internal data class WordSeed(val phase: Float, val breathe: Float)
