/*
 * Plain holder for two Tongji objects, weight and bmi. Both start as fresh instances, so getters
 * return non-null values unless a setter passes null.
 */
package com.elvarix.utils;

public class Tizhong
{
    private Tongji weight = new Tongji();
    private Tongji bmi = new Tongji();

    public Tongji getWeight()
    {
        return weight;
    }

    public void setWeight(Tongji weight)
    {
        this.weight = weight;
    }

    public Tongji getBmi()
    {
        return bmi;
    }

    public void setBmi(Tongji bmi)
    {
        this.bmi = bmi;
    }

    @Override
    public String toString()
    {
        return "Tizhong [weight=" + weight + ", bmi=" + bmi + "]";
    }
}
