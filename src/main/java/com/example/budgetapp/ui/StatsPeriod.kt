/*
 * Three period constants whose ordinals run 0, 1 and 2 in declaration order.
 */
package com.example.budgetapp.ui

enum class StatsPeriod { MONTHLY, YEARLY, ALL_TIME }
