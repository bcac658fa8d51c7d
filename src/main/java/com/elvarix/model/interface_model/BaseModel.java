package com.elvarix.model.interface_model;

//所有不需要组装的泛型基类接口
public interface BaseModel {}
