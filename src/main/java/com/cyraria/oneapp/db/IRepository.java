package com.cyraria.oneapp.db;

/**
 * marker interface for repositories
 */

public interface IRepository {
}
