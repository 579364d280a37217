package net.obranor

/**
 * Members added here become visible throughout package net.obranor.slick.
 */
package object slick {
}
