/*
 * Declares the AdminTaggerHelper type, which holds no members.
 */
package com.fenvovel.query.knowledge.address;

public class AdminTaggerHelper {

}
