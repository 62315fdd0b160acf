/*
 * Empty abstract base type; RetrofitClient extends it and it adds no members.
 */
package com.obronex.sonoapp.service;

public abstract class ServiceBase {}
