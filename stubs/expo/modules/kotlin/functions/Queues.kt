// Stand-in for Expo's Queues: where an async module function runs.
package expo.modules.kotlin.functions

enum class Queues { MAIN, DEFAULT }
